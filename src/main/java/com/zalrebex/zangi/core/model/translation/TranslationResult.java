package com.zalrebex.zangi.core.model.translation;

/** The result part of a JSON-RPC translation reply (JsonRpcResponse.getResult()). */
public class TranslationResult {
}
