/*
 * Kinds of gid: the declaration order sets how gids sort, and the names are what parcels and JSON
 * store.
 */
package com.obtetra.accmobile.library.data.gids;

enum Type 
{
    unknown,
    gateway,
    server,
    alarm,
    camera, 
    savedView
}
