/*
 * Holds a fixed policy draft as a constant string for display, with sections on organizer terms,
 * pricing, taxes, payouts, refunds, privacy, conduct and a release gate. The version constant is
 * interpolated into the text's header, so changing it updates both values together. Nothing here
 * parses the text or acts on it.
 */
package com.raltefen

/**
 * Singleton object, so both members are read directly with no setup step, and TEXT is built once
 * when the object is first accessed.
 */
object MfahConferencePolicyDraft {
    /**
     * As a compile-time constant, this is inlined into the Kotlin code that reads it, so those
     * callers pick up a changed value only when they are recompiled.
     */
    const val VERSION = "mfah-premium-conference-draft-2026-10-25-v1"

    /**
     * A raw string keeps quotes, dashes and line breaks exactly as written. trimIndent removes the
     * shared leading indentation and the blank first and last lines, leaving the heading as the
     * first line. The VERSION reference in the header is substituted into the text. At the stated
     * rates, a 20.00 ticket would carry a 2.00 commission and a processing charge of 0.70 plus
     * 0.30, or 1.00, but no code in this object calculates those amounts.
     */
    val TEXT = """
MFAH PREMIUM CONFERENCE — POLICY REVIEW DRAFT
Version: $VERSION
Proposed operator: Sample Sound Holdings LLC (subject to confirmation)
NOT PUBLISHED — REQUIRES LEGAL AND TAX REVIEW

1. ORGANIZER AGREEMENT
Organizers must supply their correct legal name, primary contact, business contact details, event format, location, date, advertised services, and accurate ticket descriptions. Paid events require identity and business verification and payment-provider onboarding. Organizers are responsible for having the rights and permissions needed for their event and for delivering advertised access. MFAH may reject or suspend applications for verified fraud or significant policy violations, subject to applicable law.

2. TICKET PRICING AND PROCESSING
Proposed MFAH platform commission: 10% of ticket face value. Proposed customer-facing processing charge: 3.5% of face value plus USD 0.30 per ticket. These are proposed charges, not verified Stripe costs. Mandatory charges and applicable taxes must be disclosed in the legally required upfront total price. Final pricing is subject to business approval.

3. TAXES
Taxes are calculated under applicable law and may depend on event location, format, taxable service, exemptions and other facts. The merchant of record and party responsible for collecting/remitting tax must be determined for each applicable sale. Taxes are accounted for separately from platform commissions and organizer earnings. No draft tax estimate authorizes collecting tax.

4. PAYOUTS AND HOLDS
For completed and reconciled events, MFAH proposes to initiate eligible organizer payouts within seven business days. This is not a guarantee of bank arrival. Payments are subject to settled funds, verification, payment-provider restrictions, refunds, disputes, lawful reserves and applicable law. Postponed events are not completed events. Any holds must have documented grounds.

5. REFUNDS AND CANCELLATIONS
Ticket-specific cancellation and refund terms must be shown before purchase and cannot override legal rights. If an organizer cancels without a suitable replacement, MFAH's proposed default is a refund of the full customer payment, including mandatory charges and applicable tax, subject to applicable law. Duplicate or unauthorized charges require review. Refunds, disputes and chargebacks are recorded in the event ledger.

6. PRIVACY AND DATA
MFAH may need account, business, event, ticket, admission, payment status and support records to operate the service. Sensitive bank and identity verification should be completed directly with approved providers, not through ordinary email or public profile fields. Data-sharing, retention, user rights, and international transfers require a final published privacy notice. No recording or broadcast without required notices and consents.

7. CONFERENCE CONDUCT AND CONTENT
No fraud, harassment, unauthorized access, infringement, unlawful content, or unauthorized recording. Organizers must have rights to music, video, presentations and other materials. Admission, speaking, and moderation privileges must be server enforced before live paid access is activated.

8. RELEASE GATE
This draft screen does not publish events, sell tickets, charge cards, calculate binding taxes, approve organizers, issue tickets, or send payouts. Final terms, refund rules, privacy notice, legal notices, payment integration, and acceptance audit logs require approval and end-to-end testing.
    """.trimIndent()
}
