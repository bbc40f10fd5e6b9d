// Stand-in for the launcher client's overlay interface (outside code that no registry here serves),
// written for this app.
package com.launcher.client.overlay.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.WindowManager;

import java.util.function.Function;

/**
 * The overlay calls a launcher makes, as a binder interface: the launcher talks to this app through
 * it, and this app to the Google app.
 */
public interface LauncherOverlay extends IInterface {
	void show() throws RemoteException;

	void setProgress(float progress) throws RemoteException;

	void hide() throws RemoteException;

	void attachOverlay(WindowManager.LayoutParams params, LauncherOverlayCallback callback, int options) throws RemoteException;

	void setActive(boolean active) throws RemoteException;

	void setMode(int mode) throws RemoteException;

	void reset() throws RemoteException;

	void close() throws RemoteException;

	void setOffset(int offset) throws RemoteException;

	void setInteractive(boolean interactive) throws RemoteException;

	String getOverlayId() throws RemoteException;

	boolean isShowing() throws RemoteException;

	boolean isReady() throws RemoteException;

	void openOverlay(Bundle bundle, LauncherOverlayCallback callback) throws RemoteException;

	void resume() throws RemoteException;

	void setDuration(int flags) throws RemoteException;

	/**
	 * Receiving side: reads each call's arguments from the Parcel, calls the method and writes the
	 * answer. asInterface gives the sending side for a binder of another process.
	 */
	abstract class LauncherOverlayStub extends Binder implements LauncherOverlay {
		static final String DESCRIPTOR = "com.launcher.client.overlay.ipc.LauncherOverlay";
		static final int SHOW = FIRST_CALL_TRANSACTION;
		static final int SET_PROGRESS = SHOW + 1;
		static final int HIDE = SHOW + 2;
		static final int ATTACH_OVERLAY = SHOW + 3;
		static final int SET_ACTIVE = SHOW + 4;
		static final int SET_MODE = SHOW + 5;
		static final int RESET = SHOW + 6;
		static final int CLOSE = SHOW + 7;
		static final int SET_OFFSET = SHOW + 8;
		static final int SET_INTERACTIVE = SHOW + 9;
		static final int GET_OVERLAY_ID = SHOW + 10;
		static final int IS_SHOWING = SHOW + 11;
		static final int IS_READY = SHOW + 12;
		static final int OPEN_OVERLAY = SHOW + 13;
		static final int RESUME = SHOW + 14;
		static final int SET_DURATION = SHOW + 15;

		public LauncherOverlayStub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static LauncherOverlay asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof LauncherOverlay) {
				return (LauncherOverlay) local;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code < SHOW || code > SET_DURATION) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
				case SHOW: show(); break;
				case SET_PROGRESS: setProgress(data.readFloat()); break;
				case HIDE: hide(); break;
				case ATTACH_OVERLAY:
					attachOverlay(readNullable(data, WindowManager.LayoutParams.CREATOR), readCallback(data), data.readInt());
					break;
				case SET_ACTIVE: setActive(data.readInt() != 0); break;
				case SET_MODE: setMode(data.readInt()); break;
				case RESET: reset(); break;
				case CLOSE: close(); break;
				case SET_OFFSET: setOffset(data.readInt()); break;
				case SET_INTERACTIVE: setInteractive(data.readInt() != 0); break;
				case GET_OVERLAY_ID:
					String id = getOverlayId();
					reply.writeNoException();
					reply.writeString(id);
					return true;
				case IS_SHOWING:
				case IS_READY:
					boolean answer = code == IS_SHOWING ? isShowing() : isReady();
					reply.writeNoException();
					reply.writeInt(answer ? 1 : 0);
					return true;
				case OPEN_OVERLAY: openOverlay(readNullable(data, Bundle.CREATOR), readCallback(data)); break;
				case RESUME: resume(); break;
				default: setDuration(data.readInt()); break;
			}
			reply.writeNoException();
			return true;
		}

		private static <T> T readNullable(Parcel data, Parcelable.Creator<T> creator) {
			return data.readInt() != 0 ? creator.createFromParcel(data) : null;
		}

		private static LauncherOverlayCallback readCallback(Parcel data) {
			return LauncherOverlayCallback.LauncherOverlayCallbackStub.asInterface(data.readStrongBinder());
		}

		/**
		 * Sending side: writes each call into a Parcel and transacts it with the remote binder.
		 */
		private static final class Proxy implements LauncherOverlay {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			private static Parcel request() {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			private static void writeNullable(Parcel data, Parcelable value) {
				if (value == null) {
					data.writeInt(0);
				} else {
					data.writeInt(1);
					value.writeToParcel(data, 0);
				}
			}

			private static void writeCallback(Parcel data, LauncherOverlayCallback callback) {
				data.writeStrongBinder(callback != null ? callback.asBinder() : null);
			}

			/**
			 * Sends the call and answers the reply, past its exception state; the caller recycles it.
			 */
			private Parcel transact(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					remote.transact(code, data, reply, 0);
					reply.readException();
					return reply;
				} catch (RuntimeException | RemoteException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			private void send(int code, Parcel data) throws RemoteException {
				transact(code, data).recycle();
			}

			private void sendInt(int code, int value) throws RemoteException {
				Parcel data = request();
				data.writeInt(value);
				send(code, data);
			}

			private <T> T ask(int code, Function<Parcel, T> readAnswer) throws RemoteException {
				Parcel reply = transact(code, request());
				try {
					return readAnswer.apply(reply);
				} finally {
					reply.recycle();
				}
			}

			private boolean askBoolean(int code) throws RemoteException {
				return ask(code, reply -> reply.readInt() != 0);
			}

			@Override
			public void show() throws RemoteException {
				send(SHOW, request());
			}

			@Override
			public void setProgress(float progress) throws RemoteException {
				Parcel data = request();
				data.writeFloat(progress);
				send(SET_PROGRESS, data);
			}

			@Override
			public void hide() throws RemoteException {
				send(HIDE, request());
			}

			@Override
			public void attachOverlay(WindowManager.LayoutParams params, LauncherOverlayCallback callback, int options) throws RemoteException {
				Parcel data = request();
				writeNullable(data, params);
				writeCallback(data, callback);
				data.writeInt(options);
				send(ATTACH_OVERLAY, data);
			}

			@Override
			public void setActive(boolean active) throws RemoteException {
				sendInt(SET_ACTIVE, active ? 1 : 0);
			}

			@Override
			public void setMode(int mode) throws RemoteException {
				sendInt(SET_MODE, mode);
			}

			@Override
			public void reset() throws RemoteException {
				send(RESET, request());
			}

			@Override
			public void close() throws RemoteException {
				send(CLOSE, request());
			}

			@Override
			public void setOffset(int offset) throws RemoteException {
				sendInt(SET_OFFSET, offset);
			}

			@Override
			public void setInteractive(boolean interactive) throws RemoteException {
				sendInt(SET_INTERACTIVE, interactive ? 1 : 0);
			}

			@Override
			public String getOverlayId() throws RemoteException {
				return ask(GET_OVERLAY_ID, Parcel::readString);
			}

			@Override
			public boolean isShowing() throws RemoteException {
				return askBoolean(IS_SHOWING);
			}

			@Override
			public boolean isReady() throws RemoteException {
				return askBoolean(IS_READY);
			}

			@Override
			public void openOverlay(Bundle bundle, LauncherOverlayCallback callback) throws RemoteException {
				Parcel data = request();
				writeNullable(data, bundle);
				writeCallback(data, callback);
				send(OPEN_OVERLAY, data);
			}

			@Override
			public void resume() throws RemoteException {
				send(RESUME, request());
			}

			@Override
			public void setDuration(int flags) throws RemoteException {
				sendInt(SET_DURATION, flags);
			}
		}
	}
}
