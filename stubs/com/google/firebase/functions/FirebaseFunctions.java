// Stand-in for the Firebase Cloud Functions client (not served). It speaks the callable-function
// protocol: POST {"data": ...} as JSON to <base>/<name>, answer {"result": ...}. The system
// property mdscan.functions.url gives the base (default: this machine).
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions instance = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(
                System.getProperty("mdscan.functions.url", "http://localhost:5001/functions") + "/" + name);
    }
}
