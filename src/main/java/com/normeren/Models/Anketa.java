/*
 * Declares no fields, so serializing it yields an empty JSON object.
 */
package com.normeren.Models;

public class Anketa extends JsonSerializer {

}
