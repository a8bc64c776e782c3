// Stand-in for Facebook's access token (a sign-in service, not rebuilt): the token and its user.
package com.facebook

class AccessToken(val token: String, val userId: String)
