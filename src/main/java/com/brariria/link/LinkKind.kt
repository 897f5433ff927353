/*
 * Names the carriers a Path can report; WEB is the only kind.
 */
package com.brariria.link

enum class LinkKind { WEB }
