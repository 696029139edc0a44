/*
 * Envelope for calls from the web page: a function name and arguments of type T, read from JSON or
 * written to JSON with Gson.
 */
package cn.com.zenvifen.nsh.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class WVJSCallbackRequest<T> {

    /**
     * H5请求的方法名
     * 例子：hOpenPayReq
     */
    public String functionName;


    /**
     * H5请求的参数
     */
    public T args;


    public WVJSCallbackRequest(String functionName, T args) {
        this.functionName = functionName;
        this.args = args;
    }


    /**
     * Parses the whole string, then converts only the "args" element to paramsType. A missing
     * "functionName" throws NullPointerException, and a missing "args" leaves args null.
     */
    public WVJSCallbackRequest(String dataStrFromH5, Class<T> paramsType) {
        JsonObject jsonObject = new Gson().fromJson(dataStrFromH5, JsonObject.class);
        functionName = jsonObject.get("functionName").getAsString();
        JsonElement argsJsonObj = jsonObject.get("args");
        args = new Gson().fromJson(argsJsonObj, paramsType);
    }

    /**
     * Reads only the name, so a caller can choose the args class before using the parsing
     * constructor.
     */
    public static String getFunctionName(String h5DataStr) {
        JsonObject jsonObject = new Gson().fromJson(h5DataStr, JsonObject.class);
        return jsonObject.get("functionName").getAsString();
    }

    public JsonElement toJsonTree() {
        return new Gson().toJsonTree(this);
    }

}
