// Stand-in for Facebook's share result type (a share service, not rebuilt).
package com.facebook.share

interface Sharer {
    /** A finished share. */
    class Result
}
