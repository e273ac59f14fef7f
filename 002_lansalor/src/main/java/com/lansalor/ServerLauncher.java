/*
 * Rewrites the launcher's argument list so that a --server option becomes a context that starts
 * the com.lansalor.Server type with a name and the given key=value settings. When no --server
 * option was seen, endOptions appends that same context with the default name instead.
 * processOption sets serverOption and serverName as it runs, and endOptions reads them, so
 * endOptions must run after every option has been processed. The --watch option is removed from
 * the help text and reported as unknown.
 */
package com.lansalor;

import java.util.ArrayList;

import org.midaza.LauncherEventHandler;
import org.midaza.LauncherExtension;
import org.midaza.Log;
import org.midaza.RuntimeEvents;

public class ServerLauncher implements LauncherExtension, LauncherEventHandler
{
    private static final String START_OPTION = "--start";
    private static final String SERVER_TYPE = "type=com.lansalor.Server";
    
    private static final String SERVER_DEFAULT_NAME = "lansalor";
    private static final String CONTEXT_OPTION = "--context";
    private static final String SET_OPTION = "--set";
    
    private static final String[] HELP_TEXT =
    {
        " --server [<key>=<value>...]   property settings for lansalor component"
    };
    
    private Log log;
    /**
     * Set by processOption; endOptions relies on it to skip adding the default server context.
     */
    private boolean serverOption;
    /**
     * Holds the last name= value given after --server; while it stays null, the default name is
     * inserted.
     */
    private String serverName;

    public void init(Log log) { this.log = log; }

    public String[] getHelpText() { return HELP_TEXT; }
    
    public RuntimeEvents getRuntimeEventListener() { return null; }
    
    /**
     * Returns i so the rewritten arguments from i onward are read next, or -1 when the option is
     * not --server. Example: [a, --server, x=1, --b] becomes [a, --context, --start, type=...,
     * name=lansalor, x=1, --context, --b].
     */
    public int processOption(ArrayList<String> cmd, int i)
    {
        if ("--server".equals(cmd.get(i)))
        {
            // A repeated --server only logs an error; it is still rewritten like the first one.
            if (serverOption)
                log.error("Can't have more than one --server option");

            serverOption = true;

            // Removing the token lets the inserted tokens take its index, so the caller continues
            // reading at i with the rewritten arguments.
            cmd.remove(i);
            
            int cnt = i;
            
            // At index 0 no --context is inserted, and none is added when the previous argument
            // already is --context.
            if ((i >= 1) && (!CONTEXT_OPTION.equals(cmd.get(i - 1))))
            {
                cmd.add(cnt++, CONTEXT_OPTION);
            }

            cmd.add(cnt++, START_OPTION);
            cmd.add(cnt++, SERVER_TYPE);

            int value_start = cnt;

            // User values stay in place after the type token; scanning stops at the next argument
            // starting with "--" or at the end of the list.
            while ((cnt < cmd.size()) && (!cmd.get(cnt).startsWith("--")))
            {
                if (cmd.get(cnt).startsWith("type="))
                {
                    log.error("Can't set \"type\" property using --server");
                }
                else if (cmd.get(cnt).startsWith("name="))
                {
                    serverName = cmd.get(cnt).substring("name=".length());
                }

                cnt++;
            }

            // Separates the following option from the server context; nothing is added at the end
            // of the list.
            if ((cmd.size() > cnt) && (!CONTEXT_OPTION.equals(cmd.get(cnt))))
            {
                cmd.add(cnt, CONTEXT_OPTION);
            }

            if (serverName == null)
            {
                // Inserting at value_start puts the default name directly after the type token;
                // the earlier insertion at cnt lies further on, so value_start is still correct.
                cmd.add(value_start, "name=" + SERVER_DEFAULT_NAME);
            }

            return i;
        }

        return -1;
    }

    public String[] filterHelpText(String[] text)
    {
        ArrayList<String> output = new ArrayList<>();

        for (int i = 0; i < text.length; i++)
        {
            // Trimming lets indented help lines for --watch be dropped as well.
            if (!text[i].trim().startsWith("--watch"))
                output.add(text[i]);
        }

        return output.toArray(new String[output.size()]);
    }

    public void filterOption(ArrayList<String> cmd, int i)
    {
        if ("--watch".equals(cmd.get(i)))
            log.error("Unknown option: --watch");
    }

    public void endOptions(ArrayList<String> cmd)
    {
        // Runs only when processOption never matched --server, and then adds the same four tokens
        // at the end of the list.
        if ((!serverOption))
        {
            log.debug("ServerLauncher.endOptions: Adding default server options");

            cmd.add(CONTEXT_OPTION);
            cmd.add(START_OPTION);
            cmd.add(SERVER_TYPE);
            cmd.add("name=" + SERVER_DEFAULT_NAME);
        }
    }
}
