// Stand-in for Facebook's share content models (a share service, not rebuilt): a link with an
// optional hashtag.
package com.facebook.share.model

import android.net.Uri

class ShareHashtag private constructor(val hashtag: String?) {
    class Builder {
        private var hashtag: String? = null

        fun setHashtag(hashtag: String?) = apply { this.hashtag = hashtag }

        fun build() = ShareHashtag(hashtag)
    }
}

class ShareLinkContent private constructor(val contentUrl: Uri?, val shareHashtag: ShareHashtag?) {
    class Builder {
        private var contentUrl: Uri? = null
        private var shareHashtag: ShareHashtag? = null

        fun setContentUrl(contentUrl: Uri?) = apply { this.contentUrl = contentUrl }

        fun setShareHashtag(shareHashtag: ShareHashtag?) = apply { this.shareHashtag = shareHashtag }

        fun build() = ShareLinkContent(contentUrl, shareHashtag)
    }
}
