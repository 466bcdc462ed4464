// Stand-in for Umeng's UpdateResponse: the found update (never one here).
package com.umeng.update;

public class UpdateResponse {
}
