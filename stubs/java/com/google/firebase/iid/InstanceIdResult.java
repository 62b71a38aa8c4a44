// Stand-in for Firebase Instance ID: the answer that carries the token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
