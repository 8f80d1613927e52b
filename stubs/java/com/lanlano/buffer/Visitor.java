// Stands in for a drawing library's style receiver.
package com.lanlano.buffer;

import java.util.List;

public interface Visitor {
    void setFill(Fill fill);

    void setStroke(Stroke stroke);

    void setFont(Font font);

    void setSpacing(Spacing spacing);

    void setShadow(Shadow shadow);

    void setChildren(List children);
}
