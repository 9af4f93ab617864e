package anetwork.channel.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface RemoteNetwork extends IInterface
{
	public e a(k req) throws RemoteException ;
	
	public g a(k req, j cb) throws RemoteException ;
	
	public a b(k req) throws RemoteException ;
	
	
	public static abstract class Stub extends Binder implements RemoteNetwork
	{
		private static class Proxy implements RemoteNetwork
		{
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				this.mRemote = remote;
			}
			
			@Override
			public e a(k request) throws RemoteException {
				Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                e _result;
                try {
                    _data.writeInterfaceToken("anetwork.channel.aidl.RemoteNetwork");
                    if ((request != null)) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = e.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
			}
			
			@Override
			public g a(k request, j cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                g _result;
                try {
                    _data.writeInterfaceToken("anetwork.channel.aidl.RemoteNetwork");
                    if ((request != null)) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    _result = g.a.a(_reply.readStrongBinder());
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
			public a b(k req) throws RemoteException {
				Parcel _data = Parcel.obtain();
		         Parcel _reply = Parcel.obtain();
		         a _result;
		         try {
		             _data.writeInterfaceToken("anetwork.channel.aidl.RemoteNetwork");
		             if ((req!= null)) {
		                 _data.writeInt(1);
		                 req.writeToParcel(_data, 0);
		             } else {
		                 _data.writeInt(0);
		             }
		             this.mRemote.transact(3, _data, _reply, 0);
		             _reply.readException();
		             _result = a.a_2.a(_reply.readStrongBinder());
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
			case INTERFACE_TRANSACTION:
				reply.writeString("anetwork.channel.aidl.RemoteNetwork");
				return true;
				
			case 1:
				data.enforceInterface("anetwork.channel.aidl.RemoteNetwork");
				k _arg0;
				if ((0 != data.readInt())) {
                	_arg0 = k.CREATOR.createFromParcel(data);
                } else {
                	_arg0 = null;
                }
				e retResp = a(_arg0);
				reply.writeNoException();
                if ((retResp != null)) {
                    reply.writeInt(1);
                    retResp.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
			
			case 2:
				data.enforceInterface("anetwork.channel.aidl.RemoteNetwork");
                k _arg0_1;
                if ((0 != data.readInt())) {
                    _arg0_1 = k.CREATOR.createFromParcel(data);
                } else {
                    _arg0_1 = null;
                }
                
                j _arg1;
                _arg1 = j.a.a(data.readStrongBinder()) ;
                g returnValue = a(_arg0_1, _arg1);
                reply.writeNoException();
                reply.writeStrongBinder((((returnValue != null)) ? (returnValue.asBinder()) : (null)));
                return true;
                
			case 3:
				data.enforceInterface("anetwork.channel.aidl.RemoteNetwork");
                k _arg0_2;
                if ((0 != data.readInt())) {
                    _arg0_2 = k.CREATOR.createFromParcel(data);
                } else {
                    _arg0_2 = null;
                }
                a retInterface = b(_arg0_2);
                reply.writeNoException();
                reply.writeStrongBinder((((retInterface != null)) ? (retInterface.asBinder()) : (null)));
                return true;
				
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
        
	}//end static class Stub
}
