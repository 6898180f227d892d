/*
 * Holds a has value and a list of MenuBean items read from a JSON object.
 */
package com.galdelin.szpaper.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class Menu {
    int has;
    List<MenuBean> menuList;

    public int getHas() {
        return has;
    }

    public void setHas(int has) {
        this.has = has;
    }

    public List<MenuBean> getMenuList() {
        return menuList;
    }

    public void setMenuList(List<MenuBean> menuList) {
        this.menuList = menuList;
    }

    /**
     * Returns null for a null json. fastjson re-serializes the menuList array and binds it to
     * MenuBean, and has reads as 0 when absent.
     */
    public static Menu parse(JSONObject json) {
        Menu obj = null;
        if (json != null) {
            obj = new Menu();

            JSONArray menuarr = json.getJSONArray("menuList");

            obj.menuList = JSONArray.parseArray(menuarr.toJSONString(), MenuBean.class);
            obj.has = json.getIntValue("has");
        }
        return obj;
    }
}
