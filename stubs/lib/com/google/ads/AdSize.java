// Stand-in for the legacy AdMob SDK (not served): the banner size that HomeActivity asks for.
package com.google.ads;

public class AdSize {
    /**
     * In this stub BANNER has no dimensions, unlike the SDK's 320 by 50.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
