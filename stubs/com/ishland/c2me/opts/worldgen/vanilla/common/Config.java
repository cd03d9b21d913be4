// Stand-in for C2ME's vanilla-worldgen Config (its aquifer optimisation flag, read by reflection).
package com.ishland.c2me.opts.worldgen.vanilla.common;

public class Config {
    public static boolean optimizeAquifer = true;
}
