/*
 * Callback notified with the key of a removed item.
 */
package com.rensario.imajournalist.Tasks;

public interface OnRemovedListener {

    public void onRemoved(String itemKey);
}
