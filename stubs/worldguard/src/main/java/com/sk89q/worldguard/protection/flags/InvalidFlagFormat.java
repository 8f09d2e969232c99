// Stand-in for WorldGuard (no registry here serves it).
package com.sk89q.worldguard.protection.flags;

public class InvalidFlagFormat extends Exception {
    public InvalidFlagFormat(String message) {
        super(message);
    }
}
