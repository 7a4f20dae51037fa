/*
 * Builds plain objects from org.json data by reflection. fillDomain handles each element of a
 * JSONArray and fillObjectDomain handles a single JSONObject, and both go through reflectData.
 * reflectData creates the object with its no-argument constructor and then calls each public
 * one-argument setter whose JSON key is present. A static table, built once from JSONObject's
 * getters, picks how a simple value is read. Setter types whose class name starts with the
 * constructor's prefix are filled recursively as nested objects, and List setters are filled from
 * arrays. The optional fields map renames property keys at every nesting level.
 */
package com.quatenex.core.json;

import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDateHelper {

    /**
     * Class-name prefix that marks nested object types; the empty default turns nested-object
     * handling off.
     */
    String object_package_name = "";

    public JsonDateHelper() {

    }

    public JsonDateHelper(String package_name) {
        this.object_package_name = package_name;
    }

    /**
     * Keyed by the getter's exact return type, so primitive and boxed types are separate keys: a
     * setter taking int.class finds getInt, while one taking Integer finds nothing unless some
     * getter returns Integer.
     */
    private static Map<Class, Method> jsonGetters = new ConcurrentHashMap<Class, Method>(23);

    static {
        // getMethods includes inherited public methods; only get* methods taking exactly one
        // String, the key, are kept.
        for (Method m : JSONObject.class.getMethods()) {
            if (m.getName().startsWith("get")) {
                Class[] pclazzs = m.getParameterTypes();
                if (pclazzs.length== 1 && pclazzs[0] == String.class) {
                    jsonGetters.put(m.getReturnType(), m);
                }
            }
        }
    }


    /**
     * An array element that is not an object throws JSONException, which is caught and skipped, so
     * the list can be shorter than the array. The same name buffer is reused for every element.
     */
    public <T> List<T> fillDomain(Class<T> domainClass, Class generic_generic_clazz, JSONArray jsonArray, Map<String, String> fields) throws SQLException {

        List<T> list = new ArrayList<T>();
        StringBuilder domainMethodName = new StringBuilder();
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            try {
                T domain = reflectData(domainClass, generic_generic_clazz,domainMethodName,jsonArray.getJSONObject(i),fields);
                list.add(domain);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public <T> T fillObjectDomain(Class<T> domainClass, Class generic_generic_clazz, JSONObject jsonObj, Map<String, String> fields) throws SQLException {

        StringBuilder domainMethodName = new StringBuilder();
        return reflectData(domainClass,generic_generic_clazz,domainMethodName,jsonObj,fields);
    }

    private <T> T reflectData(Class<T> domainClass, Class generic_generic_clazz,
                              StringBuilder domainMethodName,
                              JSONObject jsonObj,
                              Map<String, String> fields) {

        // Needs a public no-argument constructor; only this failure is rethrown, while later
        // errors are swallowed below.
        T domain = null;
        try {
            domain = domainClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("反射创建" + domainClass.getSimpleName() + "时出错");
        }
        try {
            Method[] methodList = domainClass.getMethods();

            for (Method domainMethod : methodList) {
                domainMethodName.append(domainMethod.getName());
                Class[] pclazzs = domainMethod.getParameterTypes();//只有一个参数的set方法
                // The name is appended before the test, so the buffer must be cleared at the
                // bottom of the loop for every method, setter or not.
                if (pclazzs.length== 1 && domainMethodName.toString().startsWith("set")) {

                    // Strips "set" and lowercases the first letter, e.g. setUserName gives
                    // "userName".
                    domainMethodName.delete(0, 3);
                    String property = domainMethodName.toString();
                    property = property.substring(0, 1).toLowerCase() + property.substring(1);
                    // The map goes from property to JSON key, e.g. {"userName":"user_name"} reads
                    // "user_name"; the same map is passed into nested fills.
                    if(null!=fields && fields.containsKey(property)){
                        property = fields.get(property);
                    }
                    if (pclazzs[0] != List.class) {
                        if(!"".equals(object_package_name) && pclazzs[0].getName().startsWith(object_package_name)){//that is object
                            if(jsonObj.has(property)){
                                JSONObject child_jsonObj = jsonObj.getJSONObject(property);
                                Object child_domain = this.fillObjectDomain(pclazzs[0],generic_generic_clazz,child_jsonObj,fields);
                                domainMethod.invoke(domain,child_domain);
                            }
                        } else if (jsonGetters.containsKey(pclazzs[0]) && property != null && jsonObj.has(property)) {
                            String ss = jsonObj.getString(property);
                            // A value whose text is empty or the word null leaves the field at its
                            // default and skips the setter.
                            if (ss != null && !"".equals(ss) && !"null".equals(ss)) {
                                Object jsonValue = jsonGetters.get(pclazzs[0]).invoke(jsonObj,property);
                                domainMethod.invoke(domain, jsonValue);
                            }
                        }
                    } else {
                        Type type = domainMethod.getGenericParameterTypes()[0];
                        if(type==null){
                            continue;
                        }
                        if (type instanceof ParameterizedType) {
                            ParameterizedType pt = (ParameterizedType) type;
                            // Falls back to String; when the type argument is not a Class (a type
                            // variable or wildcard), the cast throws and generic_generic_clazz is
                            // used if given.
                            Class genericClazz = String.class;
                            try{
                                genericClazz = (Class) pt.getActualTypeArguments()[0]; //得到泛型里的class类型对象
                            }catch(Exception e){
                                if(generic_generic_clazz!=null)
                                    genericClazz = generic_generic_clazz;
                            }

                            if (genericClazz == String.class) {//如果是简单类型
                                if (jsonObj.has(property)) {
                                    String result = jsonObj.getString(property);
                                    Log.i("result", "jsonhelper " + result);
                                    // Works on the array's JSON text, e.g. ["a","b"] is stripped
                                    // to a","b and split on "," into [a, b]; escaped slashes are
                                    // unescaped.
                                    if (result.startsWith("[\"") && result.endsWith("\"]")) {
                                        result = result.replace("[\"", "");
                                        result = result.replace("\"]", "");
                                        result = result.replace("\\/", "/");
                                    }
                                    String ss[] = result.split("\",\"");
                                    List<String> value = new ArrayList<String>(Arrays.asList(ss));
                                    domainMethod.invoke(domain, value);
                                }
                            } else if (jsonObj.has(property)) {
                                JSONArray child_jsonArray = jsonObj.getJSONArray(property);
                                // The element class is also passed as the fallback element type
                                // for lists nested inside it.
                                List child_domain_list = this.fillDomain(genericClazz,genericClazz, child_jsonArray, fields);
                                domainMethod.invoke(domain, child_domain_list);
                            }
                        }
                    }
                }
                domainMethodName.delete(0, domainMethodName.length());// clean
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domain;
    }

}
