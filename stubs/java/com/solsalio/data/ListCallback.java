// Stand-in for the app-exchange ad SDK's list callback.
package com.solsalio.data;

public interface ListCallback {
}
