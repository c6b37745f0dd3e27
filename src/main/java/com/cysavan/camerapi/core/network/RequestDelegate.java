/*
 * Exposes a wrapped Request<T> through IRequest, forwarding each call to that request and
 * converting between IRetryPolicy and the request's own retry policy. The constructor rejects a
 * null or empty URL, so every delegate holds a request with a non-empty URL. The body and header
 * getters hand AuthFailureError to CaughtExceptionManager and return null. Setters return this so
 * that calls can be chained. Exception messages come from decodeText, which reads a table and
 * flags set once in the static initializer.
 */
package com.cysavan.camerapi.core.network;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.async.ICallback;
import com.cysavan.camerapi.core.volley.AuthFailureError;
import com.cysavan.camerapi.core.volley.Request;

import java.util.Map;

/**
 * Request class using delegation pattern to access
 * request object actions.
 *
 */
class RequestDelegate<T> implements IRequest {

  /**
   * The one wrapped request, never reassigned; every IRequest method reads or changes it.
   */
  private final Request<T> request;
  
  /**
   * Construct a {@link RequestDelegate}
   * @param request The request to delegate
   * @throws NullPointerException If the request URL is null
   */
  RequestDelegate(Request<T> request) throws NullPointerException {
    // Assigned before the URL check, so a null request fails with a NullPointerException from
    // getUrl rather than with the decoded message.
    this.request = request;

    // A null URL raises NullPointerException and an empty one raises IllegalArgumentException;
    // both messages come from the same decodeText call.
    final String url = this.request.getUrl();

    ///Check URL for errors
    if( url == null )
      throw new NullPointerException( decodeText( null, null, 127, "" ).intern() );
    else if( url.length() == 0 )
      throw new IllegalArgumentException( decodeText( null, null, 127, "" ).intern() );
  }

  public Request<T> getRequestObject() {
    return request;
  }

  @Override
  public Request<T> getRequest() {
    return getRequestObject();
  }

  @Override
  public byte[] getRequestBody() {
    // A null result may mean AuthFailureError was caught here, so callers must handle null.
    try {
      return request.getBody();
    } catch( AuthFailureError afe ) {
      CaughtExceptionManager.handleException( afe );
    }
    return null;
  }

  @Override
  public IRetryPolicy getRetryPolicy() {
    // Builds a new wrapper on every call; setRequestRetryPolicy reverses this through getPolicy.
    return new RetryPolicyWrapper<>( this.request.getRetryPolicy() );
  }

  @Override
  public String getRequestBodyContentType() {
    return this.request.getBodyContentType();
  }

  @Override
  public Map<String, String> getRequestHeaders() {
    // Like getRequestBody, a caught AuthFailureError turns into a null map.
    try {
      return this.request.getHeaders();
    } catch( AuthFailureError afe ) {
      CaughtExceptionManager.handleException( afe );
    }
    return null;
  }

  @Override
  public boolean isRequestCanceled() {
    return this.request.isCanceled();
  }

  @Override
  public void cancelRequest() {
    this.request.cancel();
  }

  @Override
  public String getRequestCacheKey() {
    return this.request.getCacheKey();
  }

  @Override
  public int getRequestSequence() {
    return this.request.getSequence();
  }

  @Override
  public IRequest<?,?> setRequestSequence(int seq) {
    // Returns the delegate itself so that sequence, tag, policy and cache settings can be chained.
    this.request.setSequence( seq );
    return this;
  }

  @Override
  public int getRequestTrafficStatsTag() {
    return this.request.getTrafficStatsTag();
  }

  @Override
  public Object getRequestTag() {
    return this.request.getTag();
  }

  @Override
  public IRequest<?,?> setRequestTag(Object tag) {
    this.request.setTag( tag );
    return this;
  }

  @Override
  public IRequest<?,?> setRequestRetryPolicy(IRetryPolicy policy) {
    // A null policy throws NullPointerException at getPolicy before the request is touched.
    this.request.setRetryPolicy( policy.getPolicy() );
    return this;
  }

  @Override
  public IRequest<?, ?> setRequestShouldCache(boolean value) {
    this.request.setShouldCache( value );
    return this;
  }

  @Override
  public boolean shouldCache() {
    return this.request.shouldCache();
  }

  @Override
  public void setErrorCallback(ICallback errorCallback) {
    // Only a SimpleGenericRequest accepts an error callback; for any other request type the call
    // is ignored.
    if( this.request instanceof SimpleGenericRequest )
      ((SimpleGenericRequest)this.request).setErrorCallback( errorCallback );
  }

  @Override
  public int getTimeoutMs() {
    return this.request.getTimeoutMs();
  }


  private static int decodeOffset;
  private static boolean useReverseDecode;
  private static boolean useForwardDecode;
  private static char[] decodeTable;

  static {
    // With useReverseDecode set true, decodeText always returns from its first branch, which reads
    // reversedBytes.
    useReverseDecode = true;
    useForwardDecode = true;
    decodeTable = new char[]{  };
    decodeOffset = 79;
  }

  /**
   * Decodes text by looking up each reversed input value in the decode table.
   */
  private static String decodeText( final String reversedText, final int[] reversedCodes, final int bitOrder, final String reversedBytes ) {
    // getBytes(String) can throw the checked UnsupportedEncodingException, and the catch below
    // passes it on unchecked.
    try {
      final byte[] bytes = reversedBytes != null ? reversedBytes.getBytes( "" ) : null;
      final char[] text = reversedText != null ? reversedText.toCharArray() : null;
      final char[] table = decodeTable;
      final int offset = decodeOffset;

      if( useReverseDecode ){
        final int length = bytes.length;
        final char[] chars = new char[ length ];

        for( int i = 0; i < length; i++ ){
          // Characters come out in reverse order: with length 3, output 0 reads bytes[2]. Each
          // byte plus bitOrder indexes the table, so byte 5 with bitOrder 127 reads table[132],
          // and decodeOffset is then subtracted.
          chars[ i ] = (char) ( table[ bytes[ ( length - 1 ) - i ] + bitOrder ] - offset );
        }

        return new String( chars );
      }

      if( useForwardDecode ){
        final int length = text.length;
        final char[] chars = new char[ length ];

        for( int i = 0; i < length; i++ ){
          // Same reversal as above, except that bitOrder is subtracted from the char before it
          // indexes the table.
          chars[ i ] = (char) ( table[ text[ ( length - 1 ) - i ] - bitOrder ] - offset );
        }

        return new String( chars );
      }

      final int length = reversedCodes.length;
      final char[] chars = new char[ length ];

      for( int i = 0; i < length; i++ ){
        // The int-array path mirrors the char path, reading reversedCodes from last to first.
        chars[ i ] = (char) ( table[ reversedCodes[ ( length - 1 ) - i ] - bitOrder ] - offset );
      }

      return new String( chars );
    } catch( Throwable thrown ) {
      // Every failure leaves through rethrowUnchecked, so decodeText declares no checked
      // exceptions.
      throw rethrowUnchecked( thrown );
    }
  }

  /**
   * Rethrows the given throwable without wrapping it, even if it is checked.
   */
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown ) throws E {
    // The cast to E is erased, so the original throwable is thrown unchanged; the RuntimeException
    // return type only lets callers write throw.
    throw (E) thrown;
  }
}
