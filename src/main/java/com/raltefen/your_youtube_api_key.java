/*
 * Declares an empty public class with no fields or methods.
 */
package com.raltefen;

public class your_youtube_api_key {
}
