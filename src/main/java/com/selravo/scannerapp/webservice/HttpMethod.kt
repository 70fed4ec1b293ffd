/*
 * Chooses the HTTP verb that makeShopBackendCall uses for its request.
 */
package com.selravo.scannerapp.webservice

enum class HttpMethod {
    Get,
    Post
}
