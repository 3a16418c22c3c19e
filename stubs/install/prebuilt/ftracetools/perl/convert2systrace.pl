#!/usr/bin/perl
# Stand-in for the install's ftrace tool convert2systrace.pl. FtraceFeature.stopFtrace runs
#   perl convert2systrace.pl SYS_FTRACE
# and saves its stdout as trace.html. The page holds the trace text in a systrace-style
# <script class="trace-data" type="application/text"> block (which trace viewers that import
# systrace HTML read) and shows the text in the page.
use strict;
use warnings;

my $in = shift or die "usage: convert2systrace.pl TRACE\n";
open my $fh, '<', $in or die "$in: $!\n";
my $text = do { local $/; <$fh> } // '';
close $fh;
$text =~ s{</(script)}{<\\/$1}gi;
print <<"HTML";
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>ftrace</title></head><body>
<pre id="view"></pre>
<script class="trace-data" type="application/text">
$text</script>
<script>
document.getElementById('view').textContent = document.querySelector('.trace-data').textContent;
</script>
</body></html>
HTML
