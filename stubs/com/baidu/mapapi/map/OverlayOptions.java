// Stand-in for the Baidu map SDK's OverlayOptions: what addOverlay builds an overlay from.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Overlay newOverlay();
}
