/*
 * Defines a Binder interface with three cross-process calls that each carry a ParcelableRequest:
 * one returns a NetworkResponse by value, one takes a listener and returns a ParcelableFuture, and
 * one returns a Connection. Callers obtain an implementation through Stub.asInterface. In the same
 * process this is the local object; otherwise it is a Proxy around the IBinder. Proxy writes each
 * call into a Parcel under a numeric transaction code. Stub.onTransact reads the Parcel back in
 * exactly the same order and calls the real method, so both sides must always change together.
 */
package anetwork.channel.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface RemoteNetwork extends IInterface
{
	public NetworkResponse a(ParcelableRequest req) throws RemoteException ;
	
	public ParcelableFuture a(ParcelableRequest req, ParcelableNetworkListener cb) throws RemoteException ;
	
	public Connection b(ParcelableRequest req) throws RemoteException ;
	
	
	public static abstract class Stub extends Binder implements RemoteNetwork
	{
		/**
		 * Client side of the binder. Every method writes the interface token, then the request as
		 * a presence flag (1 followed by its fields, or 0 for null). It then transacts
		 * synchronously with flags 0 and reads the reply in the order onTransact wrote it.
		 */
		private static class Proxy implements RemoteNetwork
		{
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				this.mRemote = remote;
			}
			
			@Override
			public NetworkResponse a(ParcelableRequest request) throws RemoteException {
				Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                NetworkResponse _result;
                try {
                    _data.writeInterfaceToken("anetwork.channel.aidl.RemoteNetwork");
                    if ((request != null)) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 1 pairs with case 1 in onTransact. Its reply holds the no-exception
                    // marker, then either 1 and the response fields or 0 for a null response.
                    this.mRemote.transact(1, _data, _reply, 0);
                    // Rethrows an exception written by the remote side, so nothing more is read
                    // from the reply when the remote call failed.
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = NetworkResponse.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
			}
			
			@Override
			public ParcelableFuture a(ParcelableRequest request, ParcelableNetworkListener cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ParcelableFuture _result;
                try {
                    _data.writeInterfaceToken("anetwork.channel.aidl.RemoteNetwork");
                    if ((request != null)) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The listener travels as a live binder rather than a copy. The remote side
                    // wraps it with ParcelableNetworkListener.Stub.asInterface, so its calls come
                    // back into this process.
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    // The future also arrives as a binder and is wrapped here, so calls on it go
                    // back across to the remote side.
                    _result = ParcelableFuture.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
			}
			
			@Override
			public IBinder asBinder() {
				return this.mRemote;
			}

			@Override
			public Connection b(ParcelableRequest req) throws RemoteException {
				Parcel _data = Parcel.obtain();
		         Parcel _reply = Parcel.obtain();
		         Connection _result;
		         try {
		             _data.writeInterfaceToken("anetwork.channel.aidl.RemoteNetwork");
		             if ((req!= null)) {
		                 _data.writeInt(1);
		                 req.writeToParcel(_data, 0);
		             } else {
		                 _data.writeInt(0);
		             }
		             // Code 3 pairs with case 3, which returns the Connection as a binder the same
		             // way.
		             this.mRemote.transact(3, _data, _reply, 0);
		             _reply.readException();
		             _result = Connection.Stub.asInterface(_reply.readStrongBinder());
		         } finally {
		             _reply.recycle();
		             _data.recycle();
		         }
		         return _result;
			}
		}//end Proxy
		
		/**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, "anetwork.channel.aidl.RemoteNetwork");
        }
        
        /**
         * Cast an IBinder object into an anetwork.channel.aidl.RemoteNetwork interface,
         * generating a proxy if needed.
         */
        public static RemoteNetwork asInterface(IBinder obj) {
        	if((obj == null)) {
                return null;
            }
            // queryLocalInterface finds an object only when obj is a Stub in this process,
            // registered by attachInterface in the constructor. Same-process callers therefore
            // skip all parceling.
            IInterface iin = obj.queryLocalInterface("anetwork.channel.aidl.RemoteNetwork");
            if (((iin != null) && (iin instanceof RemoteNetwork))) {
                return ((RemoteNetwork) iin);
            }
            return new Proxy(obj);
        }
        
        @Override
		public IBinder asBinder() {
			return this;
		}
		
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			// Answers with the descriptor so a caller can check which interface this binder
			// implements.
			case INTERFACE_TRANSACTION:
				reply.writeString("anetwork.channel.aidl.RemoteNetwork");
				return true;
				
			case 1:
				// Checks the token Proxy wrote first; a caller with a different descriptor is
				// rejected before any argument is read.
				data.enforceInterface("anetwork.channel.aidl.RemoteNetwork");
				ParcelableRequest _arg0;
				if ((0 != data.readInt())) {
                	_arg0 = ParcelableRequest.CREATOR.createFromParcel(data);
                } else {
                	_arg0 = null;
                }
				NetworkResponse retResp = a(_arg0);
				reply.writeNoException();
                if ((retResp != null)) {
                    reply.writeInt(1);
                    // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel the object is being
                    // written as a return value.
                    retResp.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
			
			case 2:
				data.enforceInterface("anetwork.channel.aidl.RemoteNetwork");
                ParcelableRequest _arg0_1;
                if ((0 != data.readInt())) {
                    _arg0_1 = ParcelableRequest.CREATOR.createFromParcel(data);
                } else {
                    _arg0_1 = null;
                }
                
                ParcelableNetworkListener _arg1;
                // Wraps the caller's listener binder so the implementation of a can call back into
                // the caller's process.
                _arg1 = ParcelableNetworkListener.Stub.asInterface(data.readStrongBinder()) ;
                ParcelableFuture returnValue = a(_arg0_1, _arg1);
                reply.writeNoException();
                reply.writeStrongBinder((((returnValue != null)) ? (returnValue.asBinder()) : (null)));
                return true;
                
			case 3:
				data.enforceInterface("anetwork.channel.aidl.RemoteNetwork");
                ParcelableRequest _arg0_2;
                if ((0 != data.readInt())) {
                    _arg0_2 = ParcelableRequest.CREATOR.createFromParcel(data);
                } else {
                    _arg0_2 = null;
                }
                Connection retInterface = b(_arg0_2);
                reply.writeNoException();
                reply.writeStrongBinder((((retInterface != null)) ? (retInterface.asBinder()) : (null)));
                return true;
				
			default:
				// Codes not handled here fall back to Binder's default handling.
				return super.onTransact(code, data, reply, flags);
			}
		}
        
	}//end static class Stub
}
