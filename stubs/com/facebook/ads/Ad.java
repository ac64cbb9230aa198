// Stand-in for the Audience Network SDK class of this name (not served by any registry):
// an ad handed to listener callbacks.
package com.facebook.ads;

public interface Ad {
}
