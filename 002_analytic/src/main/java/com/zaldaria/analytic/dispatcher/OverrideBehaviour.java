package com.zaldaria.analytic.dispatcher;

/**
 * Whether the listed event fields are the only ones reported (INCLUDE) or the ones left out
 * (EXCLUDE).
 */
public enum OverrideBehaviour {

    INCLUDE,
    EXCLUDE

}
