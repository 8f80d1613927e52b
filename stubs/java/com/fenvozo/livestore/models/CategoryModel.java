// Host app stand-in: the host's category model (com.fenvozo.livestore.models.CategoryModel), fields
// named as the provider's Xtream JSON (get_live_categories) names them.
package com.fenvozo.livestore.models;

public class CategoryModel {
    private String category_id;
    private String category_name;
    private String parent_id;

    public CategoryModel() {
    }

    public CategoryModel(String id, String name) {
        category_id = id;
        category_name = name;
    }

    public String getId() { return category_id; }
    public String getName() { return category_name; }
    public String getParent_id() { return parent_id; }
}
