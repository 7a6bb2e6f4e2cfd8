// Stand-in for Google's consent SDK: an ad technology partner.
package com.google.ads.consent;

public class AdProvider {
    private final String name;

    public AdProvider(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
