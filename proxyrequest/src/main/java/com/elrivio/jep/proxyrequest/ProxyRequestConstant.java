/*
 * Shared constants: charset names, the default attempt count used by ProxyRequest, and fixed
 * company identifiers.
 */
package com.elrivio.jep.proxyrequest;

public class ProxyRequestConstant {
  public static final String UTF_8_ENCODING_NAME = "UTF-8";
  public static final String WINDOWS_1251_ENCODING_NAME = "windows-1251";
  
  public static final int DEFAULT_MAX_ATTEMPT_NUMBER = 20;
  
  public static final String RUSFINANCE_COMPANY_ID = "rusfinance";
  public static final String RUSFINANCE_BANK_COMPANY_ID = "rusfinancebank";
  public static final String BPF_COMPANY_ID = "bpf";
  

}
