/*
 * Defines a cross-process download control interface in the usual Binder form. A client turns a
 * service binder into an IDownloadService with Stub.asInterface, which gives the local object when
 * it lives in the same process and a Proxy otherwise. Each Proxy method writes the interface token
 * and its arguments into a Parcel, sends it with a fixed transaction code from 1 to 5, and
 * rethrows any exception the service reported. Stub.onTransact checks the token, reads the
 * arguments back in the same order and calls the matching method. Progress flows back through the
 * IDownloadServiceCallback objects given to registerCallback.
 */
package com.meltalia.cartoon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadService extends IInterface {

	void registerCallback(IDownloadServiceCallback iDownloadServiceCallback) throws RemoteException;

	void unregisterCallback(IDownloadServiceCallback iDownloadServiceCallback) throws RemoteException;

	/**
	 * The six arguments travel in this exact order: Proxy.startDownload writes one int then five
	 * strings, and onTransact case 3 reads them back the same way. Changing the order on only one
	 * side would hand each string to the wrong parameter.
	 */
	void startDownload(int i, String url, String path, String mima, String remark, String name) throws RemoteException;

	void pauseDownload(int i) throws RemoteException;

	void stopDownload(int i) throws RemoteException;

	public static abstract class Stub extends Binder implements IDownloadService {

		public Stub() {
			attachInterface(this, "com.meltalia.cartoon.IDownloadService");
		}

		/**
		 * A null binder gives null. A binder whose queryLocalInterface yields an IDownloadService
		 * is used directly with no marshalling, and any other binder is wrapped in a new Proxy.
		 */
		public static IDownloadService asInterface(IBinder iBinder) {
			IDownloadService iDownloadService;
			if (iBinder == null)
				iDownloadService = null;
			else {
				IInterface iInterface = iBinder.queryLocalInterface("com.meltalia.cartoon.IDownloadService");
				if ((iInterface != null) && (iInterface instanceof IDownloadService))
					iDownloadService = (IDownloadService) iInterface;
				else
					iDownloadService = new Proxy(iBinder);
			}
			return iDownloadService;
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Dispatches an incoming transaction by its code. Every handled code returns true, while
		 * unknown codes fall through to Binder's default handling and return whatever it reports.
		 */
		public boolean onTransact(int i, Parcel data, Parcel reply, int j) throws RemoteException {
			boolean flag = true;
			switch (i) {

			default:
				flag = super.onTransact(i, data, reply, j);
				break;

			case INTERFACE_TRANSACTION:
				reply.writeString("com.meltalia.cartoon.IDownloadService");
				break;

			case 1:
				// enforceInterface rejects a Parcel whose leading token differs from this
				// descriptor, so a caller built for another interface cannot reuse the same code.
				data.enforceInterface("com.meltalia.cartoon.IDownloadService");
				// The binder is turned back into a callback interface, so a callback from this
				// same process arrives as the original object and one from another process arrives
				// as a callback Proxy.
				registerCallback(IDownloadServiceCallback.Stub
						.asInterface(data
										.readStrongBinder()));
				reply.writeNoException();
				break;

			case 2:
				data.enforceInterface("com.meltalia.cartoon.IDownloadService");
				unregisterCallback(IDownloadServiceCallback.Stub
						.asInterface(data
										.readStrongBinder()));
				reply.writeNoException();
				break;

			case 3:
				data.enforceInterface("com.meltalia.cartoon.IDownloadService");
				startDownload(data
								.readInt(), data
								.readString(), data
								.readString(), data
								.readString(), data
								.readString(), data
								.readString());
				reply.writeNoException();
				break;

			case 4:
				data.enforceInterface("com.meltalia.cartoon.IDownloadService");
				pauseDownload(data
						.readInt());
				reply.writeNoException();
				break;

			case 5:
				data.enforceInterface("com.meltalia.cartoon.IDownloadService");
				stopDownload(data
						.readInt());
				reply.writeNoException();
			}
			return flag;
		}
		private static final class Proxy implements IDownloadService {
			private IBinder remote;

			Proxy(IBinder iBinder) {
				this.remote = iBinder;
			}

			public final IBinder asBinder() {
				return this.remote;
			}

			public final void registerCallback(
					IDownloadServiceCallback iDownloadServiceCallback)
					throws RemoteException {
				Parcel localParcel1 = Parcel.obtain();
				Parcel localParcel2 = Parcel.obtain();
				try {
					localParcel1
							.writeInterfaceToken("com.meltalia.cartoon.IDownloadService");
					// A null callback is sent as a null binder, which asInterface on the receiving
					// side turns back into null.
					IBinder localIBinder3 = null;
					if (iDownloadServiceCallback != null)
						localIBinder3 = iDownloadServiceCallback.asBinder();
					localParcel1.writeStrongBinder(localIBinder3);
					// Flag 0 makes the call synchronous: it blocks until the service's onTransact
					// returns and the reply Parcel is filled.
					this.remote.transact(1, localParcel1, localParcel2, 0);
					localParcel2.readException();
					return;
				} finally {
					// Parcels come from a shared pool, so both are recycled in finally, even when
					// transact or readException throws.
					localParcel2.recycle();
					localParcel1.recycle();
				}
			}

			public final void unregisterCallback(
					IDownloadServiceCallback iDownloadServiceCallback)
					throws RemoteException {
				Parcel localParcel1 = Parcel.obtain();
				Parcel localParcel2 = Parcel.obtain();
				try {
					localParcel1
							.writeInterfaceToken("com.meltalia.cartoon.IDownloadService");
					IBinder localIBinder3 = null;
					if (iDownloadServiceCallback != null)
						localIBinder3 = iDownloadServiceCallback.asBinder();
					localParcel1.writeStrongBinder(localIBinder3);
					this.remote.transact(2, localParcel1, localParcel2, 0);
					localParcel2.readException();
					return;
				} finally {
					localParcel2.recycle();
					localParcel1.recycle();
				}
			}

			public final void startDownload(int cartoonId, String url, String saveDir, String mories, String bookName, String imgUrl)
					throws RemoteException {
				Parcel localParcel1 = Parcel.obtain();
				Parcel localParcel2 = Parcel.obtain();
				try {
					localParcel1
							.writeInterfaceToken("com.meltalia.cartoon.IDownloadService");
					localParcel1.writeInt(cartoonId);
					localParcel1.writeString(url);
					localParcel1.writeString(saveDir);
					localParcel1.writeString(mories);
					localParcel1.writeString(bookName);
					localParcel1.writeString(imgUrl);
					this.remote.transact(3, localParcel1, localParcel2, 0);
					localParcel2.readException();
					return;
				} finally {
					localParcel2.recycle();
					localParcel1.recycle();
				}
			}

			public final void pauseDownload(int cartoonId)
					throws RemoteException {
				Parcel localParcel1 = Parcel.obtain();
				Parcel localParcel2 = Parcel.obtain();
				try {
					localParcel1
							.writeInterfaceToken("com.meltalia.cartoon.IDownloadService");
					localParcel1.writeInt(cartoonId);
					this.remote.transact(4, localParcel1, localParcel2, 0);
					localParcel2.readException();
					return;
				} finally {
					localParcel2.recycle();
					localParcel1.recycle();
				}
			}

			public final void stopDownload(int cartoonId)
					throws RemoteException {
				Parcel localParcel1 = Parcel.obtain();
				Parcel localParcel2 = Parcel.obtain();
				try {
					localParcel1
							.writeInterfaceToken("com.meltalia.cartoon.IDownloadService");
					localParcel1.writeInt(cartoonId);
					this.remote.transact(5, localParcel1, localParcel2, 0);
					localParcel2.readException();
					return;
				} finally {
					localParcel2.recycle();
					localParcel1.recycle();
				}
			}
		}
	}
}
