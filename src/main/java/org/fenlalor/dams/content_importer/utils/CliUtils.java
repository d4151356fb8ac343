/*
 * Prints the given action names to standard output on one line, separated by slashes.
 */
package org.fenlalor.dams.content_importer.utils;

import java.util.ArrayList;

public class CliUtils 
{
    private CliUtils() {}

    public static void displayListActions(ArrayList<String> actionList)
    {
        System.out.println("List of actions: "+String.join("/", actionList));
    }
}
