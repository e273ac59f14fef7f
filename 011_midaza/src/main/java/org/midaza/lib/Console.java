package org.midaza.lib;

/**
 * A console that ConsoleService runs: the runtime's service object, or a console that replaces it.
 */
public interface Console {
    void init(ConsoleService service);

    // installs newConsole in place of this one
    void setConsole(Console newConsole);

    boolean isInteractive();

    void dispose();
}
