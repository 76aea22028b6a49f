package app.ipc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wrapper of {@link ResultReceiverInterface}, used to obtain information
 * through IPC callbacks.
 */
public class ParcelableResultReceiver implements Parcelable {
	ResultReceiverInterface mReceiver;
	final boolean mLocal;
	final Handler mHandler;

	class ResultReceiverBinder extends ResultReceiverInterface.ResultReceiverStub {
		@Override
		public void onResult(int resultCode, Bundle data) {
			// With a handler, delivery runs on the handler's thread. Without one, it runs on the
			// binder thread that received the call.
			if (mHandler != null) {
				mHandler.post(new DeliveryTask(resultCode, data));
			} else {
				deliverResult(resultCode, data);
			}
		}
	}

	class DeliveryTask implements Runnable {
		final int resultCode;
		final Bundle resultData;

		DeliveryTask(int resultCode, Bundle resultData) {
			this.resultCode = resultCode;
			this.resultData = resultData;
		}

		@Override
		public void run() {
			deliverResult(resultCode, resultData);
		}
	}

	/**
	 * Called for each received result; subclasses override it.
	 */
	protected void deliverResult(int resultCode, Bundle resultData) {
	}

	/**
	 * Creates a local receiver. Results are delivered on the given handler's thread, or on the
	 * binder thread if the handler is null.
	 */
	public ParcelableResultReceiver(Handler handler) {
		mLocal = true;
		mHandler = handler;
	}

	/**
	 * A receiver read from a parcel has no handler and is not local. It forwards through the
	 * binder written by the sender.
	 */
	ParcelableResultReceiver(Parcel in) {
		mHandler = null;
		mLocal = false;
		mReceiver = ResultReceiverInterface.ResultReceiverStub.asInterface(in.readStrongBinder());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The lock ensures that concurrent writes create only one stub, so every parcel carries
		// the same binder.
		synchronized (this) {
			if (mReceiver == null) {
				mReceiver = new ResultReceiverBinder();
			}
			out.writeStrongBinder(mReceiver.asBinder());
		}
	}

	public static final Parcelable.Creator<ParcelableResultReceiver> CREATOR = new Parcelable.Creator<ParcelableResultReceiver>() {
		public ParcelableResultReceiver createFromParcel(Parcel in) {
			return new ParcelableResultReceiver(in);
		}

		public ParcelableResultReceiver[] newArray(int size) {
			return new ParcelableResultReceiver[size];
		}
	};
}
