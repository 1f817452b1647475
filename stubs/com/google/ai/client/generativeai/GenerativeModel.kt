// Stand-in for Google's generative AI client, which is not served: holds the model name and key it is built with and calls no service (the app only constructs it).
package com.google.ai.client.generativeai

class GenerativeModel(val modelName: String, val apiKey: String)
