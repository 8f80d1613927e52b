/*
 * Routes a click to one action picked by kind: toggling the details item in the saved favorites
 * list, loading a season, opening details for an item, or forwarding to another listener and
 * rescheduling player control hiding. The activity and target are cast per kind, so each must
 * match its kind.
 */
package com.lanlano.buffer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlano.discover.DetailsActivity;
import com.lanlano.discover.DiscoverActivity;
import com.lanlano.discover.PlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionClickListener implements View.OnClickListener{
    public final int kind;
    public final Activity activity;
    public final Object target;
    public ActionClickListener(Activity activity, Object target, int kind) { this.kind=kind;this.activity=activity;this.target=target; }
    @Override public void onClick(View v) { switch(kind){
        case 0:
            { DetailsActivity details=(DetailsActivity)activity; JSONObject item=details.item;
                JSONArray myList=Initializer.getMyList(details); 
                JSONArray out=new JSONArray();
                String key=Initializer.keyOf(item); 
                boolean present=false; 
            for(int i=0;i<myList.length();i++){ JSONObject o=myList.optJSONObject(i);
                    // Rebuilds the list without every entry whose key matches the item, so a
                    // toggle also clears duplicates; null entries are dropped.
                    if(o!=null&&key.equals(Initializer.keyOf(o))){present=true;}else if(o!=null)out.put(o); }
                // New favorite goes first; the list keeps at most 200 entries
                if(!present){ JSONArray n=new JSONArray();n.put(item);
                    // Keeps at most 199 old entries after the new one, e.g. 250 old entries become
                    // 200, with the last 51 cut.
                    for(int i=0;i<out.length()&&i<199;i++)n.put(out.optJSONObject(i));
                    out=n; }
                details.getSharedPreferences("discover_favs",Activity.MODE_PRIVATE).edit().putString("list",out.toString()).apply();
                // Incremented on every toggle, marking that the saved list has changed.
                Initializer.syncVersion++;
                // present is the state before the click, so the label shows the opposite, new
                // state.
                TextView tv=(TextView)target;tv.setText(present?"♡  My List":"♥  In My List");
                Toast.makeText(details,present?"Removed from My List":"Added to My List",Toast.LENGTH_SHORT).show(); } return;
        case 1: ((DetailsActivity)activity).loadSeason(((JSONObject)target).optInt("number"), ((JSONObject)target).optString("name")); return;
        case 2: { DiscoverActivity discover=(DiscoverActivity)activity;
                discover.startActivity(new Intent(discover, DetailsActivity.class).putExtra("item", ((JSONObject)target).toString())); } return;
        // Any kind other than 0 to 2 lands here.
        default: ((View.OnClickListener)target).onClick(v); ((PlayerActivity)activity).scheduleHideControls(); return;
    } }
}
