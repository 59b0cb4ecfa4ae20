package com.zendeno.core.comm.response;

class Marker {
}
