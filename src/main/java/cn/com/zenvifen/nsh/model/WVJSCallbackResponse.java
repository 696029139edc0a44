/*
 * Reply envelope with an int retcode and an obj of type T. Gson parses it from a string and also
 * turns it back into a JSON tree.
 */
package cn.com.zenvifen.nsh.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class WVJSCallbackResponse<T> {


    public int retcode;
    public T obj;


    public WVJSCallbackResponse(String h5DataStr, Class<T> responseType) {
        JsonObject jsonObject = new Gson().fromJson(h5DataStr, JsonObject.class);
        // A missing "retcode" throws NullPointerException, and a missing "obj" leaves obj null.
        retcode = jsonObject.get("retcode").getAsInt();
        JsonElement objJsonObj = jsonObject.get("obj");
        obj = new Gson().fromJson(objJsonObj, responseType);
    }

    public WVJSCallbackResponse(int retcode, T obj) {
        this.retcode = retcode;
        this.obj = obj;
    }

    public JsonElement toJsonTree() {
        return new Gson().toJsonTree(this);
    }

}
