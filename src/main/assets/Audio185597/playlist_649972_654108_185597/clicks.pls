[playlist]
File1=click_1.wav
Title1=Soft click
Length1=1
File2=click_2.wav
Title2=Sharp click
Length2=1
NumberOfEntries=2
Version=2
