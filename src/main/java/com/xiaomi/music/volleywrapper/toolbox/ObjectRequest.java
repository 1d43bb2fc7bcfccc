/*
 * Decodes a 200 response body with Java object serialization, limited to the UserInfo class, and
 * hands the object to the listener. Volley calls parseNetworkResponse first and passes a success
 * result on to deliverResponse; every failure path ends in a bare VolleyError.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.xiaomi.music.account.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * A request that reads a serialized Java object from the response body. Only the account's
 * UserInfo, the object it is asked for, is read; a body of any other class is an error.
 */
public class ObjectRequest extends Request<Object> {

    public interface ObjectReturnedListener {
        public void onObjectReturned(Object result);
    }

    ObjectReturnedListener mInfoListener;

    public ObjectRequest(int method, String url, Response.ErrorListener listener, ObjectReturnedListener infoListener) {
        super(method, url, listener);
        mInfoListener = infoListener;
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        if (response.statusCode == 200) {
            if (response.data != null) {
                ByteArrayInputStream bis = null;
                ObjectInputStream ois = null;
                try {
                    bis = new ByteArrayInputStream(response.data);
                    // resolveClass runs for each class descriptor in the stream, including
                    // serializable superclasses and object-typed fields, so any of those other
                    // than UserInfo also aborts the read.
                    ois = new ObjectInputStream(bis) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc)
                                throws IOException, ClassNotFoundException {
                            if (!UserInfo.class.getName().equals(desc.getName())) {
                                throw new InvalidClassException(desc.getName(), "not a UserInfo");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    Object info = ois.readObject();
                    bis.close();
                    ois.close();
                    if (info != null) {
                        // Cache headers are parsed from the response so Volley can cache the
                        // result.
                        return Response.success(info, HttpHeaderParser.parseCacheHeaders(response));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a non-200 status, a null body, a rejected or unreadable stream, or a null
        // object.
        return Response.error(new VolleyError());
    }

    @Override
    protected void deliverResponse(Object response) {
        // With no listener, a parsed object is dropped.
        if (mInfoListener != null) {
            mInfoListener.onObjectReturned(response);
        }
    }

}
