/*
 * GET request that reports response headers to its callback and then, unless there is no callback
 * or the caller chose to skip parsing, turns the response body into a ByteArrayWrapper with a
 * cache entry. The body is decompressed by CompressionLibrary only when a particular header
 * carries one of two values; otherwise the raw bytes pass through. deliverResponse2 later hands
 * the parsed wrapper to the same callback's onFinished. Header names and values come from
 * decodeXorString, whose static keys are set when the class loads, before any instance can exist.
 */
package com.cysavan.camerapi.core.network;

import com.stringdecoder.core.KeyMixer;
import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.util.ByteArrayWrapper;
import com.cysavan.camerapi.core.util.CompressionLibrary;
import com.cysavan.camerapi.core.volley.Cache;
import com.cysavan.camerapi.core.volley.NetworkResponse;
import com.cysavan.camerapi.core.volley.ParseError;
import com.cysavan.camerapi.core.volley.Response;
import com.cysavan.camerapi.core.volley.toolbox.HttpHeaderParser;

/**
 * Simple request requesting a byte[].
 *
 */
final class CompressedByteArrayRequest extends SimpleGenericRequest {
  
  /**
   * Receives onHeaders while parsing and onFinished on delivery; when null, parsing returns an
   * empty success and delivery does nothing.
   */
  private final NetworkCallback<ByteArrayWrapper> callback;

  /**
   * When true, parsing stops right after onHeaders and returns a success with no result and no
   * cache entry.
   */
  private boolean bypassParse;

  private byte[] bodyBuffer = null;

  /**
   * Construct a {@link CompressedByteArrayRequest}
   * @param requestUrl URL to process
   * @param bypassParse If true, callbacks will not be provided the response body
   * @param callback Operation callback
   */
  CompressedByteArrayRequest( final String requestUrl, final boolean bypassParse, final NetworkCallback<ByteArrayWrapper> callback ) {
    // The request is always a GET with a null body; the callback is handed to SimpleGenericRequest
    // as well as kept here.
    super( Method.GET, requestUrl, null, callback );
    // the decoded text and the argument array are not used further
    decodeXorString( "", '\0', "", 0, "" ).intern();
    (new Object[1])[0] = requestUrl;
    this.callback = callback;
    this.bypassParse = bypassParse;
  }

  @Override
  public final Response<ByteArrayWrapper> parseNetworkResponse(final NetworkResponse response) {
    byte[] payload;

    // Headers reach the callback before any early return below, so onHeaders fires even when the
    // body is skipped.
    if( this.callback != null ){
      this.callback.onHeaders(response.headers);
    }

    decodeXorString( "", '\u5bdb', "", 0, "" ).intern();

    if( this.callback == null ){
      decodeXorString( "", '\0', "", 0, "" ).intern();
      return Response.success(null, null);
    }

    if( bypassParse ){
      decodeXorString( "", '\0', "", -926962563, "" ).intern();
      return Response.success(null, null);
    }

    // A not-modified response becomes a ParseError result instead of an empty body.
    if( response.notModified ){
      decodeXorString( "", '\uae93', "", 0, "" ).intern();
      return Response.error(new ParseError( response ) );
    }

    // Starts as the raw body and is replaced only when the header matches one of the two values; a
    // missing header or any other value leaves it unchanged.
    payload = response.data;

    if ( response.headers.containsKey( decodeXorString( "", '\u568a', "", 0, "" ).intern() ) ) {
      final String type = response.headers.get( decodeXorString( "", '\u568a', "", 0, "" ).intern() );

      if( type.equals( decodeXorString( "", '\ucee8', "", 0, "" ).intern() ) ) {
        payload = CompressionLibrary.decompressGzipToByteArray( payload );
      }else
      if ( type.equals( decodeXorString( "", '\0', "", -90594118, "" ).intern() ) ) {
        payload = CompressionLibrary.decompressToByteArray( payload );
      }
    }

    // The cache entry comes from the original response headers, whether or not the body was
    // decompressed.
    final Cache.Entry headerDicEntry = HttpHeaderParser.parseCacheHeaders(response);
    final ByteArrayWrapper wrapper = new ByteArrayWrapper( payload );

    return Response.success( wrapper, headerDicEntry );
  }

  @Override
  final void deliverResponse2(final Object response) {
    // The cast relies on the value being the ByteArrayWrapper that parseNetworkResponse returned.
    final ByteArrayWrapper wrapper = ((ByteArrayWrapper)response);

    if( this.callback == null )
      return;

    // Anything thrown by the callback, Errors included, goes to CaughtExceptionManager and does
    // not escape delivery.
    try {
      this.callback.onFinished(wrapper);
    } catch( final Throwable e ) {
      CaughtExceptionManager.handleException( e );
    }
  }

  @Override
  public final byte[] getBody() {
    return super.getBody();
  }

  private static long xorKeyLong;
  private static char xorKeyChar;
  private static int xorKeyInt;

  static {
    // Keys must be set before decodeXorString runs in constructors or parsing, and the static
    // block guarantees that at class load.
    initDecodeKeys();
    new Logger();
  }

  /**
   * Decodes the input by XOR-ing each char with a key stream derived from the two key strings.
   */
  private static String decodeXorString( final String keyBSource, final char keyAMask, final String keyASource, final int keyBShift, final String input ){
    // Both key arrays are cloned so the argument strings stay untouched; keyA needs at least four
    // chars for the (i + 3) % 4 index and keyB at least three for keyB[2].
    final char[] inputChars = input != null ? input.toCharArray() : null;
    final char[] keyAChars = keyASource != null ? keyASource.toCharArray() : null;
    final char[] keyBChars = keyBSource != null ? keyBSource.toCharArray() : null;
    final char[] keyA = keyAChars.clone();
    final char[] keyB = keyBChars.clone();

    keyA[ 0 ] = (char) ( keyAMask ^ keyA[ 0 ] );
    keyB[ 2 ] += (char) keyBShift;

    final int length = inputChars.length;

    final char[] outputBuffer = new char[ length ];

    for (int i = 0; i < length; i++) {
      KeyMixer.mix( keyA, keyB, i );

      // The XOR is computed as a long and then cast to char, so only its low 16 bits survive; with
      // xorKeyInt and xorKeyChar both zero, only the low 16 bits of xorKeyLong change the output.
      // The index (i + 3) % 4 walks keyA as 3, 0, 1, 2, 3 for i = 0 to 4.
      outputBuffer[i] = (char) ( inputChars[i] ^ keyA[ ( i + 3 ) % 4 ] ^ CompressedByteArrayRequest.xorKeyLong ^ CompressedByteArrayRequest.xorKeyInt ^ CompressedByteArrayRequest.xorKeyChar );
    }

    return new String( outputBuffer );
  }

  /**
   * Package-visible, but it only ever reassigns the same three constants.
   */
  static void initDecodeKeys(){
    xorKeyInt = (int) 0;
    xorKeyChar = (char) 0;
    xorKeyLong = (long) -2372454092281620408L;
  }
}
