/*
 * Callback interface notified with the photo string when a photo is removed.
 */
package com.rensario.imajournalist;

public interface OnPhotoRemoveListener {
    void PhotoRemoved(String photo);
}
