// Stand-in for the legacy AdMob SDK (not served): the type of an ad that AdListener callbacks name.
package com.google.ads;

public interface Ad {
}
