/*
 * Callback for a page preview fetch: details on success, otherwise error.
 */
package com.rensario.imajournalist.Tasks;

public interface FetchUrlListener {

    public void urlDetails(String imageUrl,String docTitle,String description);
    public void error();
}
