/*
 * Carries download progress in the opposite direction to the service interface. The service calls
 * onProgress through a Proxy, and a Stub subclass in the client's process receives it in
 * onTransact. There is a single transaction, code 1, which carries an int id and two long lengths.
 */
package com.meltalia.cartoon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadServiceCallback extends IInterface {
	void onProgress(int cartoonId, long currentLength, long totalLength) throws RemoteException;

	public static abstract class Stub extends Binder implements IDownloadServiceCallback {
		public Stub() {
			attachInterface(this, "com.meltalia.cartoon.IDownloadServiceCallback");
		}

		/**
		 * Uses the same lookup as the service stub: null stays null, a same-process object is
		 * returned directly, and anything else is wrapped in a Proxy.
		 */
		public static IDownloadServiceCallback asInterface(IBinder iBinder) {
			IDownloadServiceCallback iDownloadServiceCallback;
			if (iBinder == null) {
				iDownloadServiceCallback = null;
			} else {
				IInterface iInterface = iBinder
						.queryLocalInterface("com.meltalia.cartoon.IDownloadServiceCallback");
				if ((iInterface != null) &&
								((iInterface instanceof IDownloadServiceCallback))) {
					iDownloadServiceCallback = (IDownloadServiceCallback) iInterface;
				} else {
					iDownloadServiceCallback = new Proxy(iBinder);
				}
			}
			return iDownloadServiceCallback;
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int i, Parcel parcel1, Parcel parcel2, int j) throws RemoteException {
			boolean z;
			switch (i) {

			default:
				z = super.onTransact(i, parcel1, parcel2, j);
				break;

			case INTERFACE_TRANSACTION:
				parcel2.writeString("com.meltalia.cartoon.IDownloadServiceCallback");
				z = true;
				break;

			// No reply is written here, matching the Proxy, which sends this call one-way without
			// a reply Parcel.
			case 1:
				parcel1.enforceInterface("com.meltalia.cartoon.IDownloadServiceCallback");
				onProgress(parcel1
								.readInt(), parcel1
								.readLong(), parcel1
								.readLong());
				z = true;
			}
			return z;
		}
		private static final class Proxy implements IDownloadServiceCallback {
			private IBinder remote;
			Proxy(IBinder iBinder) {
				this.remote = iBinder;
			}

			public final IBinder asBinder() {
				return this.remote;
			}

			public final void onProgress(int cartoonId, long currentLength, long totalLength) throws RemoteException {
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel1.writeInterfaceToken("com.meltalia.cartoon.IDownloadServiceCallback");
					parcel1.writeInt(cartoonId);
					parcel1.writeLong(currentLength);
					parcel1.writeLong(totalLength);
					// FLAG_ONEWAY makes transact return without waiting for the receiver. Because
					// of that, nothing the receiver throws comes back to the sender, and no reply
					// Parcel is needed.
					this.remote.transact(1, parcel1, null, IBinder.FLAG_ONEWAY);
				} finally {
					parcel1.recycle();
				}
			}
		}
	}
}
