// Stand-in for AndroidSwipeLayout (com.daimajia.swipe; not served): a small working swipe row whose surface (last child) slides to reveal the bottom view (first child).
package com.daimajia.swipe.util;

public class Attributes {
    public enum Mode { Single, Multiple }
}
