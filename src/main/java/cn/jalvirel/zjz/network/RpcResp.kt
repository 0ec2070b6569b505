package cn.jalvirel.zjz.network

/**
 * Envelope of every /rpc answer: code 200 means data holds the result, otherwise message says why.
 */
class RpcResp<T>(var code: Int, var message: String?, var data: T?)
