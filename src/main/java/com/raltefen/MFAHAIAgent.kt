/*
 * Singleton with suspend recommendation and search calls. Search builds a prompt from the query
 * and passes it to the recommendation call, which returns a fixed notice, so a search always
 * yields a one-item list holding that notice.
 */
package com.raltefen

import com.google.ai.client.generativeai.GenerativeModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

object MFAHAIAgent {
    private const val TAG = "MFAHAIAgent"
    private const val API_KEY = "YOUR_API_KEY"

    /**
     * by lazy builds the model only on its first access.
     */
    private val generativeModel by lazy {
        GenerativeModel(
            modelName = "gemini-1.5-flash",
            apiKey = API_KEY
        )
    }

    /**
     * These instances are fetched when the object first initializes.
     */
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    // No recommendation service is configured; always returns a fixed notice.
    suspend fun getIntelligentRecommendation(context: String): String {
        return "MFAH AI is unavailable: a production recommendation service is not configured. Catalog search uses real backend records."
    }

    // Wraps the recommendation for the query in a single-item list.
    suspend fun performAISearch(query: String): List<String> {
        // The query text is placed inside the quotes as it stands.
        val prompt = "User is searching for '$query'. Suggest the best MFAH content types to look into."
        val aiSuggestion = getIntelligentRecommendation(prompt)
        return listOf(aiSuggestion)
    }
}
