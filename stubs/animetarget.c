/*
 * animetarget.c - tiny test target for the engine stand-in (animeengine.c).
 * Holds one int32 value; prints "<pid> <hex address of value>" at start, then
 * reads stdin lines: "set <n>", "inc", "get"; after each line it prints
 * "OK <value>". Exits on EOF.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static volatile int32_t value = 0x5A17C0DE;

int main(int argc, char **argv)
{
    char line[256];
    if (argc > 1) value = (int32_t)strtoll(argv[1], NULL, 0);
    printf("%d %lx\n", (int)getpid(), (unsigned long)(uintptr_t)&value);
    fflush(stdout);
    while (fgets(line, sizeof line, stdin)) {
        if (!strncmp(line, "set ", 4)) value = (int32_t)strtoll(line + 4, NULL, 0);
        else if (!strncmp(line, "inc", 3)) value++;
        printf("OK %d\n", (int)value);   /* "get" just reports the value */
        fflush(stdout);
    }
    return 0;
}
