/*
 * Turns objects into JSON text by reflection over their declared fields, joining strings by hand.
 * Each field becomes "name":value. The numeric types in classFilter are written bare and every
 * other value is written as the quoted text of String.valueOf, so nested objects and lists appear
 * as their toString output. The list form wraps the objects in an array under one key, a class
 * name.
 */
package com.quatenex.core.json;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ZDJson {
	
	/**
	 * Types written unquoted; anything else, booleans included, comes out as a quoted string.
	 */
	private static List<Class> classFilter = new ArrayList<Class>();
	static{
		classFilter.add(int.class);
		classFilter.add(Integer.class);
		classFilter.add(long.class);
		classFilter.add(Long.class);
		classFilter.add(float.class);
		classFilter.add(Float.class);
		classFilter.add(double.class);
		classFilter.add(Double.class);
	}
	
    private <T> List<String> GetObjectProperty(T o)
    {
        List<String> propertyslist = new ArrayList<String>();
        Class clazz = o.getClass();
        // getDeclaredFields skips inherited fields but includes private and static ones.
        Field[] f = clazz.getDeclaredFields();  //通过获得定义的字段
        for (Field p : f)
        {
            String name = field2Name(p);
            Object value = null;
            Class type = p.getType();
            try{
                // If reading fails, value stays null: a numeric field prints null, any other field
                // prints "null" in quotes.
                value= field2Value(p, o);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (classFilter.contains(type)) //针对不同的类型进行转换
            {
                propertyslist.add("\"" + name + "\":"+value);
            }
            else
            {
                propertyslist.add("\"" + name + "\":" + JSONObject.quote(String.valueOf(value)));
            }
        }
        return propertyslist;
    }
   

    /**
     * The first property goes in without a comma, e.g. two fields give {"id":1,"name":"x"}.
     */
    private <T> String OneObjectToJSON(T o)
    {
        String result = "{";
        List<String> str_properties = GetObjectProperty(o);
        for(String str_property :str_properties)
        {
            if(result.equals("{"))
            {
                result += str_property;
            }
            else
            {
                result += ","+str_property;
            }
        }
        result += "}";
        return result;
    }

    public <T> String toJSON(List<T> objlist){
    	
    	// Uses the key java.lang.Object, giving {"java.lang.Object":[...]}.
    	return toJSON(objlist,Object.class.getName());
    	
    }
   
    
    public <T> String toJSON(T obj){
    	
    	return OneObjectToJSON(obj);
    	
    }
    
    public <T> String toJSON(List<T> objlist,String classname)
    {
        String result = "{";
        
        // An empty name takes the key from the first element's getClass().toString(), so the list
        // must not be empty.
        if(classname.equals(""))
        {
        	T o = objlist.get(0);
        	classname = o.getClass().toString();
        }
            
        
        result += "\"" + classname + "\":[";    //缺省值是object
        boolean firstline = true;
        
        for(T oo : objlist)
        {
            if(!firstline)
            {
                result += "," + OneObjectToJSON(oo);
            }
            else
            {
                result += OneObjectToJSON(oo);
                firstline = false;
            }
                 
        }
        result += "]}";
        return result;
    }
    
    public String field2Name(Field f){
    	
    	return f.getName();
    	
    }

    public <T> T field2Value(Field f,T o) throws Exception{
    	// Needed to read private fields.
    	f.setAccessible(true);
    	return (T) f.get(o);
    	
    }
    
    
}
