package app.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL for basic callbacks.
 */
public interface ResultReceiverInterface extends IInterface {
	/**
	 * Local Binder implementation of {@link ResultReceiverInterface}.
	 */
	public static abstract class ResultReceiverStub extends Binder
			implements ResultReceiverInterface {
		/**
		 * The remote side must use this same descriptor, because enforceInterface rejects any
		 * parcel written with another token.
		 */
		private final static String DESCRIPTOR = "android.support.v4.os.IResultReceiver";

		/**
		 * Construct the stub and attach it to the interface.
		 */
		public ResultReceiverStub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into a {@link ResultReceiverInterface},
		 * generating a proxy if needed.
		 */
		public static ResultReceiverInterface asInterface(IBinder obj) {
			if (obj == null) return null;

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A binder from the same process returns the stub itself, so calls stay direct and
			// nothing is parcelled.
			if (iin != null && iin instanceof ResultReceiverInterface) {
				return ((ResultReceiverInterface) iin);
			}

			return new ResultReceiverProxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case FIRST_CALL_TRANSACTION:
				data.enforceInterface(DESCRIPTOR);
				int resultCode = data.readInt();
				Bundle resultData = null;
				// A non-zero flag means a Bundle follows in the parcel. Zero means the result was
				// sent with null data.
				if (data.readInt() != 0) {
					resultData = Bundle.CREATOR.createFromParcel(data);
				}
				this.onResult(resultCode, resultData);
				return true;
			}
			// Any other code goes to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class ResultReceiverProxy implements ResultReceiverInterface {
			private IBinder binder;

			ResultReceiverProxy(IBinder b) {
				binder = b;
			}

			@Override
			public IBinder asBinder() {
				return binder;
			}

			@Override
			public void onResult(int resultCode, Bundle resultData) {
				// Results are not sent through this proxy.
			}
		}
	}

	/**
	 * Called to deliver information to the registered listener.
	 */
	void onResult(int resultCode, Bundle resultData);
}
