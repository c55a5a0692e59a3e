package com.quametro.util;

import e.c.a.r.a_2;

/**
 * Declares no members; all behaviour comes from the superclass.
 */
public final class YabbGlideModule extends a_2 {
}
