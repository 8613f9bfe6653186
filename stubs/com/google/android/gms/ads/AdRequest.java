// Stand-in for the Google Mobile Ads library's ad request, which is not served: it holds
// nothing and asks for nothing.
package com.google.android.gms.ads;

public class AdRequest
{
    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
