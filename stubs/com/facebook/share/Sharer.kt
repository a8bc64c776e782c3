// Stand-in for Facebook's share result type (a share service, not rebuilt).
package com.facebook.share

interface Sharer {
    /** A finished share: the id of the post made, when the app names one. */
    class Result(val postId: String?)
}
