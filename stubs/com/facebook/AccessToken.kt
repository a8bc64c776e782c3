// Stand-in for Facebook's access token (a sign-in service, not rebuilt): the token.
package com.facebook

class AccessToken(val token: String)
