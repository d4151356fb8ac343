package org.fenlalor.dams.content_importer.utils;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.util.List;

public class StringUtils
{
    /**
     * These methods are used to create a single string containing json list members.
     * This is generally used to create a list to pass to json.parseArray method.
     * @param list List containing strings to transform into json list members.
     * 
     * @return A string containing the list members
     */
    public static String listToJsonList(List<String> list)
    {
        StringBuilder rtn = new StringBuilder();
        for (String entry : list)
        {
            rtn.append("\"").append(escapeJson(entry)).append("\",");   
        }

        if (list.size() > 0)
        {
            rtn.setLength(rtn.length() - 1);
        }
        
        return rtn.toString();
    }

    /**
     * These methods are used to create a single string containing json list members.
     * This is generally used to create a list to pass to json.parseArray method.
     * @param list Comma separated string to transform into json list members.
     * 
     * @return A string containing the list members
     */
    public static String csvToJsonList(String list)
    {
        StringBuilder rtn = new StringBuilder();
        for (String entry : list.split(","))
        {
            rtn.append("\"").append(escapeJson(entry)).append("\",");   
        }

        if (rtn.length() > 0)
        {
            rtn.setLength(rtn.length() - 1);
        }
        
        return rtn.toString();
    }


    /**
     * Escapes the string for use inside a JSON string literal. null stays null.
     *
     * @param value The string to escape
     *
     * @return The escaped string
     */
    public static String escapeJson(String value)
    {
        return value == null ? null : new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }


    /**
     * Join the strings in the list with the delimiter.
     * 
     * @param list The list to rely on
     * @param delim The delimiter to use
     * 
     * @return A string containing the joined string
     */
    public static String joinStringList(List<String> list, String delim)
    {
        StringBuilder rtn = new StringBuilder();
        for (String entry : list)
        {
            rtn.append(entry).append(delim);   
        }

        if (list.size() > 0)
        {
            rtn.setLength(rtn.length() - delim.length());
        }

        return rtn.toString();
    }
}
