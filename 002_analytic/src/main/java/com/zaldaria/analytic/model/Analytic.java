package com.zaldaria.analytic.model;

/**
 * This is a marker interface implemented by all other analytics objects in this project.
 */
public interface Analytic
{
}
