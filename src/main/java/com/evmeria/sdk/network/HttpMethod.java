/*
 * Methods HttpRequestTask can issue; only POST attaches requestEntity as the body.
 */
package com.evmeria.sdk.network;

public enum HttpMethod
{
  GET,  POST;
}
