/*
 * Empty class with no fields or methods, so it carries no data.
 */
package com.norvelia.model;

public class SuccessResponseModel {

}
