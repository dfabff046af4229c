/*
 * Exposed to WebHome's page script. actContents takes a JSON string, copies it into a SkyDataMap
 * and acts on its WHAT value: MENU_TOGGLE toggles the slide menu, MENU_GO opens a main-menu entry,
 * and OPEN_POP starts NoticeView. The three checks are separate ifs, not an else-if chain.
 */
package com.sky.and.mania.acts.common;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.acts.etcs.NoticeView;
import com.sky.and.util.Util;

import org.json.JSONObject;

public class WebHomeJavaScriptBridge {
    private WebHome base = null;

    public WebHomeJavaScriptBridge(WebHome _base){
        base = _base;
    }

    @JavascriptInterface
    public void actContents(String jsonStr){
        Util.log("actContents");

        // A null or blank string, or JSON that fails to parse, is dropped without any response to
        // the page.
        if (jsonStr == null || !Util.checkSt(jsonStr)) return;
        JSONObject jsn = null;
        try{
            jsn = new JSONObject(jsonStr);
        }catch (Exception e){
            return;
        }
        SkyDataMap apiObj = new SkyDataMap();
        apiObj.fromJson(jsn);
/*

        {"WHAT":"MENU_TOGGLE"}
*/
        if (apiObj.isEqual("WHAT","MENU_TOGGLE"))
            base.toggleMenu();

        if (apiObj.isEqual("WHAT","MENU_GO")) {
            // For example, {"WHAT":"MENU_GO","MENU_IDX":2,"TAB_IDX":1} takes the third main-menu
            // entry and adds TAB_IDX 1 before opening it. A TAB_IDX of 0 or less is not written
            // into the entry.
            int menuInx = apiObj.getAsInt("MENU_IDX");
            int tabIdx = apiObj.getAsInt("TAB_IDX");

            SkyDataList menuMain = base.getMainMenuList();

            try {
                SkyDataMap menu = menuMain.get(menuInx);
                if (tabIdx > 0)
                    menu.put("TAB_IDX",tabIdx);

                Util.log("MENU_GO : " + menu);
                base.mainMenuActReal(menu);
            } catch (Exception e) {
                Util.log("MENU_GO : Error : " + menuInx);
            }
        }

        if (apiObj.isEqual("WHAT","OPEN_POP")) {
            // NOTI_MNU is removed, and the remaining keys are passed to NoticeView as the
            // "appinfo" extra. SINGLE_TOP with CLEAR_TOP reuses an existing NoticeView instead of
            // stacking a new one.
            apiObj.remove("NOTI_MNU");
            Intent intent = new Intent(base, NoticeView.class);
            intent.putExtra("appinfo", apiObj.toTransString());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            base.startActivity(intent);
        }


    }

    @JavascriptInterface
    public void toggleMenu(String jsonStr){
        Util.log("toggleMenu");

        base.toggleMenu();
    }
}
