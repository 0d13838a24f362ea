// Stand-in of Mojang's brigadier (com.mojang.brigadier.exceptions.CommandSyntaxException), written from QuavonexCore's calls only.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier builds these from an exception type and a message, not a string.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
